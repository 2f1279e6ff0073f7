/*
 * Receives a metadata download result for one AudioItem and forwards it with the item to
 * access$3100; some failures keep the response on the parent.
 */
package com.mivorio.dev130378.app326599;

import com.mivorio.dev130378.app326599.MetadataTask.DownloadCallback;

//handles the result of the metadata download
final class Radio52891$15 implements DownloadCallback
{
	Radio52891$15(Radio52891 parent, AudioItem item)
	{
		this.outer = parent;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		Radio52891.access$3100(outer, item, result);
	}

	@Override
	public final void onFailure(String content, int errorCode)
	{
        // Only codes -3 and -1 store the content in lastBadHtml; all other failures are ignored.
        if (errorCode != -3 && errorCode != -1) return;
        outer.lastBadHtml = content;
	}
	
	final Radio52891 outer;
	final AudioItem item;
}
