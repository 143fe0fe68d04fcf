package com.valdaren.android.cards.common;

import android.app.Application;

// The application, which MainActivity reaches through getApplicationContext()
public class App extends Application
{
}
