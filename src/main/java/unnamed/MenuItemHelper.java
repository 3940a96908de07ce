/*
 * Each helper forwards its call unchanged to the MenuItem passed first and returns that call's
 * result, so setters can be chained on the returned item. All of these MenuItem methods exist only
 * from API level 26, so callers on older platforms must check the platform level before reaching
 * this class.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.MenuItem;

// Static wrappers around MenuItem methods.
public abstract class MenuItemHelper
{
    public static int getAlphabeticModifiers(MenuItem menuItem)
    {
        return menuItem.getAlphabeticModifiers();
    }

    public static CharSequence getContentDescription(MenuItem menuItem)
    {
        return menuItem.getContentDescription();
    }

    public static ColorStateList getIconTintList(MenuItem menuItem)
    {
        return menuItem.getIconTintList();
    }

    public static PorterDuff.Mode getIconTintMode(MenuItem menuItem)
    {
        return menuItem.getIconTintMode();
    }

    public static int getNumericModifiers(MenuItem menuItem)
    {
        return menuItem.getNumericModifiers();
    }

    public static CharSequence getTooltipText(MenuItem menuItem)
    {
        return menuItem.getTooltipText();
    }

    /**
     * The modifier mask is a set of KeyEvent meta-state flags that must be held together with the
     * shortcut character.
     */
    public static MenuItem setAlphabeticShortcut(MenuItem menuItem, char alphaChar, int alphaModifiers)
    {
        return menuItem.setAlphabeticShortcut(alphaChar, alphaModifiers);
    }

    public static MenuItem setContentDescription(MenuItem menuItem, CharSequence contentDescription)
    {
        return menuItem.setContentDescription(contentDescription);
    }

    /**
     * The tint list and the tint mode set below work together to decide how the icon is tinted.
     */
    public static MenuItem setIconTintList(MenuItem menuItem, ColorStateList tint)
    {
        return menuItem.setIconTintList(tint);
    }

    public static MenuItem setIconTintMode(MenuItem menuItem, PorterDuff.Mode tintMode)
    {
        return menuItem.setIconTintMode(tintMode);
    }

    public static MenuItem setNumericShortcut(MenuItem menuItem, char numericChar, int numericModifiers)
    {
        return menuItem.setNumericShortcut(numericChar, numericModifiers);
    }

    /**
     * Sets the numeric and alphabetic shortcuts in one call, each with its own modifier mask.
     */
    public static MenuItem setShortcut(MenuItem menuItem, char numericChar, char alphaChar, int numericModifiers, int alphaModifiers)
    {
        return menuItem.setShortcut(numericChar, alphaChar, numericModifiers, alphaModifiers);
    }

    public static MenuItem setTooltipText(MenuItem menuItem, CharSequence tooltipText)
    {
        return menuItem.setTooltipText(tooltipText);
    }
}
