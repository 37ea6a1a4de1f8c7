/*
 * Marker type; RegisterListener files implementers into mKeyListeners.
 */
package com.quanonia.application;

interface IKeyListener
{
}
