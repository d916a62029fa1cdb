package com.texterity.webreader.view.data.response;

/**
 * Reply of the bug-report service, which carries nothing the app reads.
 */
public class PagesMetadata extends WSBase
{
}
