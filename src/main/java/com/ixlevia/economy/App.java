/*
 * Standalone main method that only prints a fixed greeting to standard output.
 */
package com.ixlevia.economy;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
