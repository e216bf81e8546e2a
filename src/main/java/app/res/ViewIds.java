/*
 * Exposes the view ids R.id.start_button_first through start_button_fourth as four constants.
 */
package app.res;

import com.jalnevo.xshare.R;

public final class ViewIds {



    public static final int idFirst = R.id.start_button_first;



    public static final int idSecond = R.id.start_button_second;



    public static final int idThird = R.id.start_button_third;



    public static final int idFourth = R.id.start_button_fourth;



}
