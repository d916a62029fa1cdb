package com.texterity.webreader.view.data.response;

/**
 * Base of every web-service reply the app parses.
 */
public class WSBase
{
}
