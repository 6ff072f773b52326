package cc.hk2026.glasswing.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.CatalogLine
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.ResiOffer
import cc.hk2026.glasswing.core.Subscribe
import cc.hk2026.glasswing.core.UserInfo
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.obj
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class AppState(private val app: Application) : AndroidViewModel(app) {

    private val nodes: SnapshotStateList<Node> = mutableStateListOf()

    // MARK: Refresh
    suspend fun refreshAccount() {
        try {
            // Both responses are fetched before any state is assigned, so a failed second call or
            // a failed cast leaves user and subscribe untouched.
            val u = Api.get("user/info") as JsonObject
            val s = Api.get("user/getSubscribe") as JsonObject
            user = UserInfo.from(u); subscribe = Subscribe.from(s)
            cachePut("user", u.toString()); cachePut("sub", s.toString()); offline = false
            // A failed currency lookup is ignored and never marks offline. An empty symbol keeps
            // the previous currency.
            runCatching { (Api.get("user/comm/config") as? JsonObject)?.str("currency_symbol") }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { currency = it }
        } catch (e: Exception) {
            // An outage with a known subscription only switches to offline mode
            if (e.isOutage() && subscribe != null) { offline = true }
            else handle(e)
        }
    }

    // --- Lines & residential entry (app/lines + app/resi) ---

    private var _catalog by mutableStateOf<List<CatalogLine>>(emptyList())
    var catalog: List<CatalogLine>
        get() = _catalog
        set(value) { _catalog = value }

    /** Catalog lines that have no matching node (same country code and name). */
    val lockedLines: List<CatalogLine>
        get() {
            // Lines match nodes on "country code|name", comparing the node name with the catalog
            // displayName. Two lines with the same pair both count as owned.
            val owned = nodes.map { "${it.cc}|${it.name}" }.toSet()
            return catalog.filter { "${it.cc}|${it.displayName}" !in owned }
        }

    /** List every line + the residential offer from the app API (best-effort). */
    suspend fun refreshCatalog() {
        // Any failure, or a response that is not an object, leaves both catalog and offer
        // unchanged.
        val o = runCatching { Api.get("app/lines") as? JsonObject }.getOrNull() ?: return
        // The catalog is replaced only when "lines" is present. A line without a name gets an
        // empty name.
        o["lines"]?.objects()?.let { arr ->
            catalog = arr.map { CatalogLine(it.str("name") ?: "", (it["tags"] as? JsonArray)?.mapNotNull { x -> x.str() } ?: emptyList()) }
        }
        // Unlike refreshResidential, this clears the offer when the response has no "residential"
        // object.
        resiOffer = (o["residential"] as? JsonObject)?.let { ResiOffer.from(it) }
    }

    private var _resiOffer by mutableStateOf<ResiOffer?>(null)
    var resiOffer: ResiOffer?
        get() = _resiOffer
        set(value) { _resiOffer = value }
    private var _resiMine by mutableStateOf<String?>(null)
    var resiMine: String?
        get() = _resiMine
        set(value) { _resiMine = value }
    private var _resiWaiting by mutableStateOf(false)
    var resiWaiting: Boolean
        get() = _resiWaiting
        set(value) { _resiWaiting = value }

    /** Plan id of the residential offer, set after a residential request. */
    private var _preferredPlanId by mutableStateOf<Int?>(null)
    var preferredPlanId: Int?
        get() = _preferredPlanId
        set(value) { _preferredPlanId = value }

    suspend fun refreshResidential() {
        if (!loggedIn) return
        val o = runCatching { Api.get("app/resi") as? JsonObject }.getOrNull() ?: return
        resiMine = o.obj("mine")?.str("country_name")
        // A missing or non-true "waiting" counts as not waiting.
        resiWaiting = o.bool("waiting") == true
        (o["offer"] as? JsonObject)?.let { resiOffer = ResiOffer.from(it) }
    }

    /** Records the residential country preference, picks the offered plan and switches to the plans tab. Returns true on success. */
    suspend fun startResidential(country: String): Boolean {
        try {
            // If this throws, the plan and tab stay as they were.
            Api.post("app/resi/prefer", mapOf("country" to country))
            // With no offer loaded, this clears any earlier preferred plan.
            preferredPlanId = resiOffer?.planId          // pick the offered plan
            tab = Tab.Plans                              // switch to the plans tab
            return true
        } catch (e: Exception) { show(e.message ?: "暂时无法开通"); return false }
    }

}
