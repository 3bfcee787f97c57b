package cast.internal;

/**
 * Stand-in for com.google.android.gms.cast.TextTrackStyle as TextStyleCreator builds it (the real
 * constructor taking every field is not public): the values in field-id order.
 */
public class TextStyle {
    public final float fontScale;
    public final int foregroundColor, backgroundColor, edgeType, edgeColor, windowType, windowColor, windowCornerRadius;
    public final String fontFamily;
    public final int fontGenericFamily, fontStyle;
    public final String customData;

    public TextStyle(float fontScale, int foregroundColor, int backgroundColor, int edgeType, int edgeColor, int windowType,
                     int windowColor, int windowCornerRadius, String fontFamily, int fontGenericFamily, int fontStyle, String customData) {
        this.fontScale = fontScale;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.windowType = windowType;
        this.windowColor = windowColor;
        this.windowCornerRadius = windowCornerRadius;
        this.fontFamily = fontFamily;
        this.fontGenericFamily = fontGenericFamily;
        this.fontStyle = fontStyle;
        this.customData = customData;
    }
}
