/*
 * Exposes the view id R.id.start_button_single as a constant.
 */
package app.res;

import com.jalnevo.xshare.R;

public final class MiscIds {



    public static final int idSingle = R.id.start_button_single;



}
