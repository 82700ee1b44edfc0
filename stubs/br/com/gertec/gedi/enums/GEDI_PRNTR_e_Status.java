// Stand-in for the Gertec GEDI SDK (br.com.gertec.gedi.enums.GEDI_PRNTR_e_Status).
package br.com.gertec.gedi.enums;

public enum GEDI_PRNTR_e_Status {
    OK,
    UNKNOWN_ERROR
}
