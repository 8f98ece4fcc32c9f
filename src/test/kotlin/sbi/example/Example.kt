package sbi.example

import com.r3.corda.lib.accounts.workflows.flows.CreateAccount
import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.typesafe.config.ConfigFactory
import net.corda.core.flows.FlowLogic
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.getOrThrow
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.MockNetworkParameters
import net.corda.testing.node.StartedMockNode
import net.corda.testing.node.TestCordapp
import net.corda.testing.node.internal.cordappWithPackages
import sbi.flows.GSCoinBalance
import sbi.flows.IssueGSCoin
import sbi.flows.MoveGSCoin
import sbi.flows.RedeemGSCoin
import java.io.File
import java.util.UUID
import kotlin.system.exitProcess

// The host's part: a MockNetwork node and notary with this CorDapp (its shipped config), the accounts replacement
// and the tokens CorDapps.
fun network() = MockNetwork(MockNetworkParameters(listOf(
        cordappWithPackages("sbi.flows", "com.r3.corda.lib.accounts")
                .withConfig(ConfigFactory.parseFile(File("src/main/config/security.conf")).root().unwrapped()),
        TestCordapp.findCordapp("com.r3.corda.lib.tokens.contracts"),
        TestCordapp.findCordapp("com.r3.corda.lib.tokens.workflows"))))

// Starts a flow as RPC would, lets the network deliver its messages, and returns its result or throws its error.
fun <T> MockNetwork.run(node: StartedMockNode, flow: FlowLogic<T>): T {
    val future = node.startFlow(flow)
    runNetwork()
    return future.getOrThrow()
}

// The id of the account whose key holds this token, or null.
fun StartedMockNode.holderAccount(token: FungibleToken) = services.identityService.externalIdForPublicKey(token.holder.owningKey)

// Reads one command a line: create NAME | issue NAME AMOUNT... | move FROM TO AMOUNT | redeem NAME AMOUNT | balance NAME.
fun main() {
    val network = network()
    val node = network.createNode()
    val accounts = mutableMapOf<String, UUID>()
    fun id(name: String) = accounts[name] ?: UUID.randomUUID()
    fun tokens(stx: SignedTransaction) = "tx ${stx.id}, outputs: " + stx.tx.outputsOfType<FungibleToken>().joinToString {
        "${it.amount.toDecimal()} ${it.tokenType.tokenIdentifier} held by ${accounts.entries.find { a -> a.value == node.holderAccount(it) }?.key}"
    }
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
        val words = line.trim().split(Regex("\\s+"))
        val result = try {
            when (words[0]) {
                "create" -> network.run(node, CreateAccount(words[1])).state.data.identifier.id
                        .also { accounts[words[1]] = it }.let { "account ${words[1]} $it" }
                "issue" -> tokens(network.run(node, IssueGSCoin(id(words[1]), words.drop(2).map(String::toLong))))
                "move" -> tokens(network.run(node, MoveGSCoin(id(words[1]), id(words[2]), words[3].toLong())))
                "redeem" -> tokens(network.run(node, RedeemGSCoin(words[2].toLong(), id(words[1]))))
                "balance" -> network.run(node, GSCoinBalance(id(words[1])))?.let { "${it.toDecimal()} ${it.token.tokenIdentifier}" }
                else -> "unknown command"
            }
        } catch (e: Exception) {
            "failed: ${e.message}"
        }
        println("$line -> $result")
    }
    network.stopNodes()
    exitProcess(0) // a node thread outlives stopNodes()
}
