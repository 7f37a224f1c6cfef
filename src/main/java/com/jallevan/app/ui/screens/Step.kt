/*
 * Defines eleven fixed stage values, Ready through Failed, as one enum.
 */
package com.jallevan.app.ui.screens

enum class Step { Ready, Scanning, PickStrips, Connecting, PickWifi, Password, Working, QueueRun, WaitingTimeout, Naming, Failed }
