package com.brirafen.straykids.Place;

import com.brirafen.straykids.Base.BaseActivity;

public class PlaceActivity extends BaseActivity {
}
