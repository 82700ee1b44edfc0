// Stand-in for the Gertec GEDI SDK (br.com.gertec.gedi.exceptions.GediException).
package br.com.gertec.gedi.exceptions;

public class GediException extends Exception {
}
