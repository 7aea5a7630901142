/*
 * Two public static flags, result starting false and wait starting true.
 */
package com.jalrorel.game.kingdom.util;

public class PaymentServise {

    public static boolean result = false;
    public static boolean wait = true;
}
