/*
 * The callback through which a metadata task reports its result.
 */
package com.mivorio.dev331365.app807481;

public interface MetadataListener {
    /** Called on the main thread when a metadata task is done: a stream's statistics, or AudioResult.empty(). */
    void onMetadataResult(AudioResult result);
}
