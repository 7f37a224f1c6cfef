/*
 * Seven Wi-Fi steps, from Ready through Working to Done or Failed.
 */
package com.jallevan.app.ui.screens

    enum class WifiStep { Ready, Scanning, PickWifi, Password, Working, Done, Failed }
