package com.cyneria.digivipclub.tablet;

import com.cyneria.digivipclub.DirectionActivity;

/**
 * The tablet route screen: the same hand-over to the maps app as on the phone.
 */
public class TabletDirectionActivity extends DirectionActivity {
}
