// Stand-in for the Datecs printer SDK (com.datecs.api.printer.PrinterInformation).
package com.datecs.api.printer;

public class PrinterInformation {
}
