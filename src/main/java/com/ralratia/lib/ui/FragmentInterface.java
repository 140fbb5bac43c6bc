package com.ralratia.lib.ui;

/**
 * What a screen offers to the views it hosts: the host's services plus control of the toolbar and
 * title. RalraTiaFragment implements it.
 */
public interface FragmentInterface extends ContextInterface {
    /**
     * A hosted view changed size, so the screen can fit its other views around it.
     */
    void childResize();

    void setToolbarOpaque();

    void setToolbarTranslucent();

    void setDisplayShowTitleEnabled(boolean value);

    void showArrowNavigation(boolean value);

    void setTitle(String title);

    void resetTitle();

    void showToolbar(boolean show);
}
