/*
 * The app's only activity: shows ObleLiaScreen in a MaterialTheme and asks once at start for the
 * location, notification and camera permissions the trip monitor and damage reports need.
 */
package com.oblelia.android

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.oblelia.android.ui.FahrtenViewModel
import com.oblelia.android.ui.ObleLiaScreen

class MainActivity : ComponentActivity() {
    val viewModel: FahrtenViewModel by viewModels()

    // Denied permissions only switch features off (GPS check, notification, photos); the screen
    // works without them, so the result needs no handling.
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { ObleLiaScreen(viewModel) } }
        val permissions = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            add(Manifest.permission.CAMERA)
        }
        if (savedInstanceState == null) permissionRequest.launch(permissions.toTypedArray())
    }
}
