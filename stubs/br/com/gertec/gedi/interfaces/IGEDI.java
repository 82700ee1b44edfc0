// Stand-in for the Gertec GEDI SDK (br.com.gertec.gedi.interfaces.IGEDI).
package br.com.gertec.gedi.interfaces;

public interface IGEDI {
    IPRNTR getPRNTR();
}
