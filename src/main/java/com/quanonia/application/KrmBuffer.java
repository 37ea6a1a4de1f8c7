/*
 * Byte buffer holding its capacity in bytes plus width, height and used counts, each starting at
 * zero.
 */
package com.quanonia.application;

public class KrmBuffer
{
    public byte[] buffer;

    public int bytes;

    public int width;
    public int height;
    public int used;

    public KrmBuffer(int bytes_count){
        buffer = new byte[bytes_count];
        bytes = bytes_count;

        width = 0;
        height = 0;

        used = 0;
    }
}
