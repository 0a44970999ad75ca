/*
 * Field-only record with package-private fields; priskr starts at 999, while the other numbers
 * start at zero.
 */
package com.soltelor.lexikrydsord;

public class XordPakke
{
    String pakkenavn="";
    String overskrift="";
    String subskrift="";
    long   startdato=0;
    String downloadid="";
    String token="";
    int    priskr=999;
    int    linie=0;
    int    svaerhedsgrad=0;
    
    boolean purchased=false;
    boolean purchase_checked=false;
    boolean gratis=false;
    
    int	    krydsordantal=0;
    /**
     * A fixed 50-slot array whose slots all start null; krydsordantal is a separate count that
     * nothing here ties to it.
     */
    XordKrydsord[] krydsord = new XordKrydsord[50];
}
