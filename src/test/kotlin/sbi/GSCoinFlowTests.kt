/*
 * Runs the GSCoin issue, move, redeem and balance flows on one mock node that all tests share,
 * started once before the class and stopped after it. Each test makes its own accounts, so
 * balances stay apart even though the vault is shared. tokenCount counts every FungibleToken on
 * the node, so tests compare it before and after a failing flow rather than against fixed numbers.
 * The helpers run a flow to completion and turn token amounts into whole numbers.
 */
package sbi

import com.r3.corda.lib.accounts.workflows.flows.CreateAccount
import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import net.corda.core.flows.FlowLogic
import net.corda.core.node.services.queryBy
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.StartedMockNode
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import sbi.example.holderAccount
import sbi.example.network
import sbi.example.run
import sbi.flows.GSCoinBalance
import sbi.flows.IssueGSCoin
import sbi.flows.MoveGSCoin
import sbi.flows.RedeemGSCoin
import java.util.UUID

class GSCoinFlowTests {
    companion object {
        /**
         * Shared by every test through the companion and set only in start, so no test may run
         * before it.
         */
        private lateinit var network: MockNetwork
        private lateinit var node: StartedMockNode

        @BeforeClass
        @JvmStatic
        fun start() {
            network = network()
            node = network.createNode()
        }

        @AfterClass
        @JvmStatic
        fun stop() = network.stopNodes()
    }

    private fun <T> run(flow: FlowLogic<T>) = network.run(node, flow)
    private fun account(name: String) = run(CreateAccount(name)).state.data.identifier.id
    /**
     * Null when GSCoinBalance finds no tokens; toLong drops any fraction of the decimal amount.
     */
    private fun balance(id: UUID) = run(GSCoinBalance(id))?.toDecimal()?.toLong()
    private fun tokenCount() = node.transaction { node.services.vaultService.queryBy<FungibleToken>().states.size }
    /**
     * Gives the message of whatever the flow throws; a flow that throws with no message fails the
     * test here.
     */
    private fun failure(flow: FlowLogic<*>) = assertThrows(Exception::class.java) { run(flow) }.message!!

    @Test
    fun `issue gives one token per amount, held under the account's keys, and needs a known account`() {
        val alice = account("alice")
        val tokens = run(IssueGSCoin(alice, listOf(100, 50))).tx.outputsOfType<FungibleToken>()
        assertEquals(listOf(100L, 50L), tokens.map { it.amount.toDecimal().toLong() })
        assertEquals(listOf("GSC", "GSC"), tokens.map { it.tokenType.tokenIdentifier })
        // holderAccount maps each token's holding key back to an account id, which shows the keys
        // were issued for alice.
        assertEquals(listOf(alice, alice), tokens.map(node::holderAccount))
        assertEquals(150L, balance(alice))

        val before = tokenCount()
        // A random id matches no account, so issuing must fail, and the unchanged count below
        // shows nothing was recorded.
        assertEquals("Account not found", failure(IssueGSCoin(UUID.randomUUID(), listOf(10))))
        assertEquals(before, tokenCount())
    }

    @Test
    fun `move sends the amount, returns change to the sender and spends no other account's tokens`() {
        val (alice, bob, carol) = listOf(account("alice"), account("bob"), account("carol"))
        val issued = run(IssueGSCoin(alice, listOf(100))).tx.outputsOfType<FungibleToken>().single()
        run(IssueGSCoin(carol, listOf(500)))

        val outputs = run(MoveGSCoin(alice, bob, 30)).tx.outputsOfType<FungibleToken>()
        val change = outputs.single { node.holderAccount(it) == alice }
        assertEquals(70L, change.amount.toDecimal().toLong())
        // Change goes to a fresh key that still maps to alice, not back to the key that held the
        // issued token.
        assertNotEquals(issued.holder, change.holder)
        // Carol's 500 is untouched, so coin selection only spent alice's tokens.
        assertEquals(listOf(70L, 30L, 500L), listOf(balance(alice), balance(bob), balance(carol)))

        // 71 is one more than alice's remaining 70, and the balances below show the failed move
        // changed nothing.
        assertTrue(failure(MoveGSCoin(alice, bob, 71)).contains("Insufficient"))
        assertEquals(listOf(70L, 30L, 500L), listOf(balance(alice), balance(bob), balance(carol)))
    }

    @Test
    fun `move to the same account fails before any work`() {
        val alice = account("alice")
        run(IssueGSCoin(alice, listOf(100)))
        val before = tokenCount()
        assertEquals("Sender and receiver must be different party", failure(MoveGSCoin(alice, alice, 5)))
        assertEquals(before, tokenCount())
        assertEquals(100L, balance(alice))
    }

    @Test
    fun `redeem returns the excess as change and cannot exceed the holding`() {
        val alice = account("alice")
        run(IssueGSCoin(alice, listOf(60, 70)))
        // The 100 needs both tokens (60 + 70 = 130), so 30 comes back as change.
        run(RedeemGSCoin(100, alice))
        assertEquals(30L, balance(alice))

        assertTrue(failure(RedeemGSCoin(31, alice)).contains("Insufficient"))
        assertEquals(30L, balance(alice))
    }

    @Test
    fun `balance is null without tokens and counts all of that account's tokens and no other's`() {
        val (alice, bob) = listOf(account("alice"), account("bob"))
        assertNull(balance(alice))
        run(IssueGSCoin(alice, listOf(100)))
        run(IssueGSCoin(bob, listOf(50)))
        assertEquals(100L, balance(alice))
        // More states than the vault's default page of 200.
        run(IssueGSCoin(alice, List(200) { 1L }))
        // Alice now holds 201 states (100 + 200 × 1), so 300 comes out only if every page is
        // summed.
        assertEquals(300L, balance(alice))
    }
}
