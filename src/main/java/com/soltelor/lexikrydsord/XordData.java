/*
 * Field-only record; fields default to an empty filename, zeros, false flags and a null date.
 */
package com.soltelor.lexikrydsord;

import java.util.Date;

public class XordData
{
    Date date;    
    String filename="";
    int    linie=0;
    int    svaerhedsgrad=0;
    boolean viewed=false;
    boolean purchased=false;
    boolean gratis=false;
}
