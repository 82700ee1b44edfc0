// Stand-in for the Gertec GEDI SDK (br.com.gertec.gedi.structs.GEDI_PRNTR_st_BarCodeConfig).
package br.com.gertec.gedi.structs;

import br.com.gertec.gedi.enums.GEDI_PRNTR_e_BarCodeType;

public class GEDI_PRNTR_st_BarCodeConfig {
    public GEDI_PRNTR_e_BarCodeType barCodeType;
    public int height;
    public int width;
}
