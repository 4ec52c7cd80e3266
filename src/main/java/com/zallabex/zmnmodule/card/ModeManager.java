package com.zallabex.zmnmodule.card;

/** Which use the card is in: 1 the user's own patrol, 2 reading a team member's card. */
public class ModeManager {
    private static final ModeManager instance = new ModeManager();
    private int mode = 1;

    public static ModeManager getInstance() {
        return instance;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
