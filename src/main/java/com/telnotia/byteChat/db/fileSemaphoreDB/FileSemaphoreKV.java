/*
 * Empty class with no fields or methods of its own.
 */
package com.telnotia.byteChat.db.fileSemaphoreDB;

public class FileSemaphoreKV {}
