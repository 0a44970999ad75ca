/*
 * Field-only record whose filename starts empty, Dato at zero and both flags false.
 */
package com.soltelor.lexikrydsord;

public class XordKrydsord
{
    String filename=""; 
    long   Dato=0; 
    boolean purchased_single_marts_2013=false;
    boolean purchased_single_marts_2013_checked=false;
}
