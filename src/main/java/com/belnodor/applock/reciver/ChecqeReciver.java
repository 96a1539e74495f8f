package com.belnodor.applock.reciver;

/** The alarm's target: starts the lock service again, as after a boot. */
public class ChecqeReciver extends ReBootReciver {
}
