/*
 * Keeps the app's settings and its one wallet in SharedPreferences. The wallet is a 32-byte seed
 * (core/Keys): without a passphrase it is kept as is; with one it is sealed with AES-GCM under a
 * vault key that Argon2id derives from the passphrase and a random salt, and only the address and
 * program stay readable. me makes a new wallet when none can be read.
 */
package com.nortavel.app.data

import android.content.Context
import android.content.SharedPreferences
import com.nortavel.app.core.Keys
import com.nortavel.app.core.hex
import com.nortavel.app.core.unhex
import com.nortavel.app.net.Api
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

object Store {
    /** The wallet as the screens show it: no secret in here. */
    data class Me(val address: String, val programHex: String)

    /** An opened wallet and the vault key that opened it. */
    class Unlocked(val keys: Keys, val vaultKey: ByteArray)

    /** A placeholder name: point the app at a real node in Settings → Server. */
    const val DEFAULT_URL = "https://node.nortavel.example"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("nortavel", Context.MODE_PRIVATE)

    // ── wallet ──

    @Synchronized fun me(ctx: Context): Me {
        val p = prefs(ctx)
        val address = p.getString("address", null)
        val program = p.getString("program", null)
        if (address != null && program != null && (p.contains("seed") || p.contains("sealed"))) {
            return Me(address, program)
        }
        // Wallet data that is there but incomplete can't be opened: say so on the Wallet tab.
        if (p.contains("address") || p.contains("seed") || p.contains("sealed")) {
            p.edit().putBoolean("walletReplaced", true).apply()
        }
        return save(ctx, Keys.generate(), null)
    }

    /** Writes [keys] as the wallet: sealed under [pass] when given, else as is. */
    @Synchronized internal fun save(ctx: Context, keys: Keys, pass: CharArray?): Me {
        val e = prefs(ctx).edit().remove("seed").remove("sealed")
            .putString("address", keys.address).putString("program", keys.program.hex())
        if (pass == null) e.putString("seed", keys.seed.hex())
        else {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            e.putString("sealed", (salt + seal(derive(pass, salt), keys.seed)).hex())
        }
        e.commit()
        return Me(keys.address, keys.program.hex())
    }

    fun hasPassphrase(ctx: Context): Boolean = prefs(ctx).contains("sealed")

    /** The keys of a wallet with no passphrase; null once one is set. */
    fun unprotectedKeys(ctx: Context): Keys? = prefs(ctx).getString("seed", null)?.let { Keys(it.unhex()) }

    /** Seals [seed] under [pass]; a fingerprint copy of the old vault key no longer fits. */
    fun setPassphrase(ctx: Context, seed: ByteArray, pass: CharArray) {
        save(ctx, Keys(seed), pass)
        Bio.disable(ctx)
    }

    /**
     * Opens the wallet with [pass]: null when it is wrong. A wallet with no passphrase opens with
     * any, and an empty vault key.
     */
    fun unlock(ctx: Context, pass: CharArray): Unlocked? {
        val sealed = prefs(ctx).getString("sealed", null)
            ?: return unprotectedKeys(ctx)?.let { Unlocked(it, ByteArray(0)) }
        val bytes = sealed.unhex()
        val key = derive(pass, bytes.copyOfRange(0, 16))
        val seed = try { open(key, bytes.copyOfRange(16, bytes.size)) } catch (_: AEADBadTagException) { return null }
        return Unlocked(Keys(seed), key)
    }

    /** Opens the sealed wallet with a vault key kept elsewhere (fingerprint unlock). */
    fun unlockWithKey(ctx: Context, vaultKey: ByteArray): Keys {
        val bytes = checkNotNull(prefs(ctx).getString("sealed", null)) { "no passphrase is set" }.unhex()
        return Keys(open(vaultKey, bytes.copyOfRange(16, bytes.size)))
    }

    /** Removes the wallet, its passphrase and fingerprint copy; the next me makes a new one. */
    fun deleteWallet(ctx: Context) {
        prefs(ctx).edit().remove("seed").remove("sealed").remove("address").remove("program")
            .remove("backedUp").remove("walletReplaced").commit()
        Bio.disable(ctx)
        me(ctx)
    }

    fun walletReplaced(ctx: Context): Boolean = prefs(ctx).getBoolean("walletReplaced", false)
    /** A restored wallet is the one the user chose: the can't-be-opened warning no longer applies. */
    fun clearWalletReplaced(ctx: Context) { prefs(ctx).edit().remove("walletReplaced").apply() }

    fun backedUp(ctx: Context): Boolean = prefs(ctx).getBoolean("backedUp", false)
    fun setBackedUp(ctx: Context) { prefs(ctx).edit().putBoolean("backedUp", true).apply() }

    fun recipients(ctx: Context): Set<String> = prefs(ctx).getStringSet("recipients", emptySet())!!.toSet()
    fun addRecipient(ctx: Context, address: String) {
        prefs(ctx).edit().putStringSet("recipients", recipients(ctx) + address).apply()
    }

    private fun derive(pass: CharArray, salt: ByteArray): ByteArray {
        val gen = Argon2BytesGenerator()
        gen.init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(2).withMemoryAsKB(65536).withParallelism(1).withSalt(salt).build())
        return ByteArray(32).also { gen.generateBytes(pass, it) }
    }

    // iv (12 bytes) ‖ AES-GCM ciphertext with its tag.
    private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + c.doFinal(plain)
    }

    private fun open(key: ByteArray, box: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, box, 0, 12))
        return c.doFinal(box, 12, box.size - 12)
    }

    // ── node ──

    /** The server the user chose, or "" for the default. */
    fun apiUrl(ctx: Context): String = prefs(ctx).getString("apiUrl", null) ?: ""
    fun setApiUrl(ctx: Context, url: String?) {
        prefs(ctx).edit().apply { if (url == null) remove("apiUrl") else putString("apiUrl", url) }.apply()
    }

    /** The chosen server first, the default after it. */
    fun api(ctx: Context): Api = Api(listOf(apiUrl(ctx), DEFAULT_URL))

    // ── mining ──

    fun threads(ctx: Context): Int = prefs(ctx).getInt("threads", 1)
    fun setThreads(ctx: Context, n: Int) { prefs(ctx).edit().putInt("threads", n).apply() }

    fun chargingOnly(ctx: Context): Boolean = prefs(ctx).getBoolean("chargingOnly", false)
    fun setChargingOnly(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("chargingOnly", on).apply() }

    fun heatNoticeAccepted(ctx: Context): Boolean = prefs(ctx).getBoolean("heatNotice", false)
    fun acceptHeatNotice(ctx: Context) { prefs(ctx).edit().putBoolean("heatNotice", true).apply() }

    // ── security and look ──

    fun clipboardWipe(ctx: Context): Boolean = prefs(ctx).getBoolean("clipboardWipe", true)
    fun setClipboardWipe(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("clipboardWipe", on).apply() }

    fun autoLockMinutes(ctx: Context): Float = prefs(ctx).getInt("autoLock", 5).toFloat()
    fun setAutoLockMinutes(ctx: Context, minutes: Int) { prefs(ctx).edit().putInt("autoLock", minutes).apply() }

    fun lockOnLeave(ctx: Context): Boolean = prefs(ctx).getBoolean("lockOnLeave", true)
    fun setLockOnLeave(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("lockOnLeave", on).apply() }

    fun blockCapture(ctx: Context): Boolean = prefs(ctx).getBoolean("blockCapture", false)
    fun setBlockCapture(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("blockCapture", on).apply() }

    fun theme(ctx: Context): String = prefs(ctx).getString("theme", null) ?: "system"
    fun setTheme(ctx: Context, mode: String) { prefs(ctx).edit().putString("theme", mode).apply() }
}
