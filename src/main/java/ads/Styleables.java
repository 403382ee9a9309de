package ads;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

/**
 * The XML attributes of ExtendedMaterialButton.
 */
public abstract class Styleables {
    public static final int[] ExtendedMaterialButton = R.styleable.ExtendedMaterialButton;
    public static final int ExtendedMaterialButton_leadingIcon = R.styleable.ExtendedMaterialButton_leadingIcon;
}
