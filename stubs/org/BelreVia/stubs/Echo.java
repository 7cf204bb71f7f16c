/*
 * Stand-in for the tool suite's own tools, which live in the larger program's jars and are not
 * part of this project. It prints each argument it receives on a line of its own, so that what the
 * launcher handed on can be read.
 */
package org.BelreVia.stubs;

public class Echo {

    public static void main(String[] args) {
        for (String arg : args) {
            System.out.println(arg);
        }
    }
}
