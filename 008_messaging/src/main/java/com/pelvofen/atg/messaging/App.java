/*
 * Prints a fixed banner line to standard output and does nothing else.
 */
package com.pelvofen.atg.messaging;

public class App {
    public static void main(String[] args) {
        System.out.println("gg-jms utils (testing)");
    }
}
