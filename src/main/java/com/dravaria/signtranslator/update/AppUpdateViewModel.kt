/*
 * Keeps the update dialog state in a StateFlow: an update found at creation makes the dialog
 * visible, and install either sends the user to grant install rights or downloads the package
 * while reporting progress and then launches the installer. onResume closes the loop after the
 * permission screen by retrying install once rights exist. A failed download or installer launch
 * clears progress and sets failed.
 */
package com.dravaria.signtranslator.update

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dravaria.signtranslator.appContainer
import com.dravaria.signtranslator.sync.AppUpdate
import com.dravaria.signtranslator.sync.AppUpdateRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Checks for an app update when created and drives download-and-install
 * from the resulting dialog.
 */
class AppUpdateViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = app.appContainer.appUpdates

    private val _state = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A null check result leaves the state untouched, so the dialog stays hidden.
            val update = repository.check() ?: return@launch
            _state.update { it.copy(update = update) }
        }
    }

    fun dismiss() = _state.update { it.copy(dismissed = true) }

    /** Call from the screen's resume callback. */
    fun onResume() {
        // Clearing dismissed reopens a dialog the user closed, once they come back with rights
        // granted.
        if (_state.value.needsPermission && repository.canInstall()) {
            _state.update { it.copy(dismissed = false) }
            install()
        }
    }

    fun install() {
        val update = _state.value.update ?: return
        if (_state.value.progress != null) return // already downloading

        val context = getApplication<Application>()
        if (!repository.canInstall()) {
            // The permission screen only opens on API 26 and up; on older versions needsPermission
            // is still set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startActivity(
                    repository.installPermissionIntent()
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            _state.update { it.copy(needsPermission = true) }
            return
        }

        // Setting progress to 0 marks a download as running, which makes the guard above reject
        // repeat calls.
        _state.update { it.copy(progress = 0, failed = false, needsPermission = false) }
        viewModelScope.launch {
            try {
                val apk = repository.download(update) { percent ->
                    _state.update { it.copy(progress = percent) }
                }
                _state.update { it.copy(progress = null) }
                context.startActivity(repository.installIntent(apk))
            } catch (e: IOException) {
                Log.w(TAG, "Update download failed", e)
                _state.update { it.copy(progress = null, failed = true) }
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "No installer available", e)
                _state.update { it.copy(progress = null, failed = true) }
            }
        }
    }

    private companion object {
        const val TAG = "AppUpdateViewModel"
    }
}
