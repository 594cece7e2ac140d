/*
 * Drives Cloud directly against its own CloudStandIn per test. It covers handoff states, a session
 * that persists across Cloud instances, endpoints that need that session, and cookie scoping in
 * PersistentCookieJar.
 */
package com.branolia.wear

import com.branolia.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val standIn = CloudStandIn().also { System.setProperty("branolia.cloud", it.url) }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Cloud is built after standIn, whose initializer has already set branolia.cloud, so field
     * order matters here.
     */
    private val cloud = Cloud(app)

    @After fun stop() = standIn.stop()

    /**
     * The cast fails the test unless starting a handoff yields Waiting.
     */
    private fun start() = runBlocking { (cloud.startHandoff() as HandoffStep.Waiting).userCode }

    @Test fun handoffSignsInAndTheSessionOutlivesTheClientUntilSignOut() = runBlocking {
        assertFalse(cloud.signedIn())
        val userCode = start()
        // Null means the grant is still pending.
        assertNull(cloud.pollHandoff())
        assertTrue(standIn.approve(userCode))
        assertEquals(HandoffStep.SignedIn, cloud.pollHandoff())
        assertTrue(cloud.signedIn())
        // A second Cloud is signed in too, so the session outlives the client that made it.
        assertTrue(Cloud(app).signedIn())
        cloud.signOut()
        assertFalse(cloud.signedIn())
        assertFalse(Cloud(app).signedIn())
    }

    @Test fun handoffEndsExpiredOrFailed() = runBlocking {
        assertEquals(HandoffStep.Failed("вход не начат"), cloud.pollHandoff())
        start()
        standIn.codeLifetimeMs = 0
        assertEquals(HandoffStep.Expired, cloud.pollHandoff())
        assertEquals(HandoffStep.Failed("вход не начат"), cloud.pollHandoff())
        standIn.codeLifetimeMs = 600_000
        start()
        standIn.grants.clear()
        assertEquals(HandoffStep.Failed("код не найден"), cloud.pollHandoff())
    }

    @Test fun nodesApprovalsAnswersAndNotificationsNeedTheSession() = runBlocking {
        assertEquals(emptyList<NodeInfo>(), cloud.nodes())
        standIn.approve(start())
        cloud.pollHandoff()
        assertEquals(listOf(NodeInfo("mira pc", "MIRA", true, "running"), NodeInfo("vega", "VEGA", false, "asleep")), cloud.nodes())
        val requests = cloud.approvals("mira pc")
        assertEquals(listOf("r1", "r2"), requests.map { it.id })
        assertEquals(GateRequest("r2", "shell", "agent", "", "rm -rf build/", orphaned = true), requests[1])
        assertTrue(cloud.answer("mira pc", "deploy", "r1", true))
        assertFalse(cloud.answer("mira pc", "deploy", "r1", true))
        assertEquals(listOf("r2"), cloud.approvals("mira pc").map { it.id })
        // vega is offline, so the relay's 502 yields no requests.
        assertEquals(emptyList<GateRequest>(), cloud.approvals("vega"))
        val notices = cloud.notifications()
        assertEquals(listOf("n1", "n2", "n3"), notices.map { it.id })
        assertEquals(2, com.branolia.kit.InboxParser.unread(notices))
    }

    @Test fun storedCookiesGoOnlyToTheirHostPathAndScheme() {
        val url = "https://app.wearcloud.example/api/nodes".toHttpUrl()
        // The jar that saves the cookie is discarded, and a new jar must load it from storage.
        PersistentCookieJar(app).saveFromResponse(url, listOfNotNull(Cookie.parse(url, "session=s1; Path=/api; Secure")))
        val jar = PersistentCookieJar(app)
        assertEquals(listOf("session"), jar.loadForRequest(url).map { it.name })
        // Another host, plain http, and a path outside /api each get no cookie.
        for (other in listOf("https://relay.example/api/nodes", "http://app.wearcloud.example/api/nodes", "https://app.wearcloud.example/device"))
            assertEquals(other, emptyList<Cookie>(), jar.loadForRequest(other.toHttpUrl()))
    }
}
