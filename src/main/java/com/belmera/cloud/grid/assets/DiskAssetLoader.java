package com.belmera.cloud.grid.assets;

import android.content.Context;

public class DiskAssetLoader {
    // filled by the box-art work
    public DiskAssetLoader(Context context) {
    }

    public void deleteAssetsForComputer(String computerUuid) {
    }
}
