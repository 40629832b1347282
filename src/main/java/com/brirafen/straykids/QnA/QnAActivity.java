package com.brirafen.straykids.QnA;

import com.brirafen.straykids.Base.BaseActivity;

public class QnAActivity extends BaseActivity {
}
