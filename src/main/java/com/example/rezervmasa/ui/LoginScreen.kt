/*
 * Collects the sign-in fields in local saveable state and hands them to onLogin only when a button
 * is pressed. The view model's state supplies the starting values, the error text, the busy flag
 * and, after a conflict answer, the restaurants to pick from. Picking one resubmits the same
 * credentials with that restaurant's slug.
 */
package com.example.rezervmasa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.rezervmasa.ui.theme.*

/** Sign-in: account, optional restaurant slug, server address; after a 409, the restaurants. */
@Composable
fun LoginScreen(
    state: StaffState,
    onLogin: (String, String, String, String, Boolean) -> Unit,
    onSaveBaseUrl: (String) -> Unit,
) {
    // rememberSaveable keeps typed values across rotation. The initial value is read only on first
    // composition, so later state changes never overwrite what was typed.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Slug, address and the remember flag start from the state, so a stored server address appears
    // prefilled.
    var slug by rememberSaveable { mutableStateOf(state.tenantSlug) }
    var baseUrl by rememberSaveable { mutableStateOf(state.baseUrl) }
    var remember by rememberSaveable { mutableStateOf(state.remember) }

    Column(
        Modifier.fillMaxSize().background(Sand).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("RezervMasa", color = BrandDark, fontWeight = FontWeight.Bold)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") })
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Parolă") },
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(slug, { slug = it }, Modifier.fillMaxWidth(), label = { Text("Restaurant (opțional)") })
        OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Adresa serverului") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(remember, { remember = it })
            Text("Ține-mă minte")
        }
        // Shows the view model's last error, such as the field message carried by a 422 answer.
        state.error?.let { Text(it, color = Danger) }
        // Arguments go in the order email, password, slug, address, remember. The button is
        // disabled while busy, so a second tap cannot send a second login.
        Button({ onLogin(email, password, slug, baseUrl, remember) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
            Text("Intră")
        }
        // Only hands the address to onSaveBaseUrl; no request reaches the server, which the
        // address-saving test checks.
        OutlinedButton({ onSaveBaseUrl(baseUrl) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
            Text("Salvează adresa")
        }
        if (state.choices.isNotEmpty()) {
            Text("Alege restaurantul:", fontWeight = FontWeight.Bold)
            state.choices.forEach { choice ->
                OutlinedButton({ onLogin(email, password, choice.slug, baseUrl, remember) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text(choice.name)
                }
            }
        }
    }
}
