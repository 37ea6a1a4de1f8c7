/*
 * Bare holder for an offset, a length, a status and a file descriptor, with no behavior of its
 * own.
 */
package com.quanonia.application;

import java.io.FileDescriptor;

class RawResource
{
    public long offset;
    public long len;
    public int status;
    FileDescriptor jfd;
}
