package org.cocos2dx.lib;

import ru.pelraro.games.mobile.MR;

/**
 * Stand-in for the cocos2d-x engine's Java helper (the engine is not part of this code):
 * only the member the game calls. The engine's writable path is the app's files directory.
 */
public class Cocos2dxHelper {

    public static String getCocos2dxWritablePath() {
        return MR.getActivity().getFilesDir().getAbsolutePath();
    }
}
