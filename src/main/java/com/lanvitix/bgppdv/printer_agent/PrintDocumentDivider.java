/*
 * Marks a line as a horizontal divider; the no-argument constructor picks SOLID, the other takes
 * the caller's type.
 */
package com.lanvitix.bgppdv.printer_agent;

public class PrintDocumentDivider {
        public enum DIVIDER_TYPE { SOLID, DASHED }

        public DIVIDER_TYPE Type;

        public PrintDocumentDivider()
        {
            Type = DIVIDER_TYPE.SOLID;
        }

        public PrintDocumentDivider(DIVIDER_TYPE type)
        {
            Type = type;
        }

}
