/*
 * Describes one printable line: its untyped content plus alignment, size, bold and column-crop
 * flags. Every constructor but the five-argument one fills in LEFT alignment, NORMAL size and not
 * bold for whatever it is not given.
 */
package com.lanvitix.bgppdv.printer_agent;

public class PrintDocumentLine
{
    enum TEXT_ALIGN { LEFT, CENTER, RIGHT }
    enum TEXT_SIZE { SMALL, NORMAL, LARGE, XLARGE }

    /**
     * PagSeguro checks the runtime class for String, QRCodeData, Bitmap or PrintDocumentDivider
     * and sends no content for other types, though it still sends the size and alignment commands.
     */
    public Object Content;
    public TEXT_ALIGN Alignment;
    public TEXT_SIZE Size;
    public boolean Bold;
    /**
     * Only the five-argument constructor sets this; every other constructor leaves it at false.
     */
    public boolean CropToColumns = false;

    public PrintDocumentLine(Object content, TEXT_ALIGN align, TEXT_SIZE size, boolean bold, boolean cropToColumns)
    {
        Content = content;
        Alignment = align;
        Bold = bold;
        Size = size;
        CropToColumns = cropToColumns;
    }

    public PrintDocumentLine(Object content)
    {
        Content = content;
        Alignment = TEXT_ALIGN.LEFT;
        Bold = false;
        Size = TEXT_SIZE.NORMAL;
    }

    public  PrintDocumentLine(Object content, TEXT_ALIGN align)
    {
        Content = content;
        Alignment = align;
        Bold = false;
        Size = TEXT_SIZE.NORMAL;
    }

    public PrintDocumentLine(Object content, TEXT_ALIGN align, TEXT_SIZE size)
    {
        Content = content;
        Alignment = align;
        Bold = false;
        Size = size;
    }

    public PrintDocumentLine(Object content, TEXT_ALIGN align, TEXT_SIZE size, boolean bold)
    {
        Content = content;
        Alignment = align;
        Bold = bold;
        Size = size;
    }

    public PrintDocumentLine(Object content, TEXT_ALIGN align, boolean bold)
    {
        Content = content;
        Alignment = align;
        Bold = bold;
        Size = TEXT_SIZE.NORMAL;
    }

    public PrintDocumentLine(Object content, TEXT_SIZE size)
    {
        Content = content;
        Alignment = TEXT_ALIGN.LEFT;
        Bold = false;
        Size = size;
    }
}
