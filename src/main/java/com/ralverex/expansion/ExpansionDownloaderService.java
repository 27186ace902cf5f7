package com.ralverex.expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The game's expansion downloader service, named in the manifest and passed to the downloader by
 * ExpansionFileController. The base class does the work.
 */
public class ExpansionDownloaderService extends DownloaderService
{
}
