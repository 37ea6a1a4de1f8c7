/*
 * Plain date-time fields that GetFileDate fills from a file's modification time.
 */
package com.quanonia.application;

class KrmDate
{
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public int hour = 0;
    int minute = 0;
    public int second = 0;

    public KrmDate() {}
}
