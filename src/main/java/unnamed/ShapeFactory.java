/*
 * Factory for corner specs, text-and-value shape specs per corner style, and config builders.
 */
package unnamed;

public interface ShapeFactory {

    CornerSpec round();

    CornerSpec roundRect(int radiusPx);

    CornerSpec rect();

    ShapeSpec buildRect(String text, int value);

    ShapeSpec buildRound(String text, int value);

    ShapeSpec buildRoundRect(String text, int value, int radiusPx);

    ShapeConfigBuilder beginConfig();
}
