/*
 * Names four step states; their declaration order sets ordinals, from Pending at zero to Failed at
 * three.
 */
package com.jallevan.app.ui.components

enum class StepState { Pending, Active, Done, Failed }
