/*
 * Holds one constant array of twelve integer identifiers used for theme styling.
 */
package app.ui.theme;

public abstract class StyleableAttrs {

    public static final int[] THEME_ATTRS = {16842948, 16842987, 16842993, 2130903238, 2130903239, 2130903240, 2130903241,
            2130903242, 2130903306, 2130903475, 2130903497, 2130903508};

}
