/*
 * Declares a public class with no fields or methods of its own.
 */
package com.veltaria.android.cnngo.service;

public class CnngoPullLatestXmlHandler {
}
