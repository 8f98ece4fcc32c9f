/*
 * Issues new tokens to one account in a single transaction signed only by this node. It finds the
 * account and gets a key for it. It builds the token type from the CorDapp config keys
 * currencyCode and fractionDigits and adds one issued token per amount. It then verifies, signs
 * and finalises the transaction. The tokens are held by the account's key, and GSCoinBalanceFlow's
 * external-id query later finds them through that key.
 */
package sbi.flows

import co.paralleluniverse.fibers.Suspendable
import com.google.common.collect.ImmutableList
import com.r3.corda.lib.accounts.workflows.accountService
import com.r3.corda.lib.accounts.workflows.flows.RequestKeyForAccount
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.contracts.utilities.heldBy
import com.r3.corda.lib.tokens.contracts.utilities.issuedBy
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.workflows.flows.issue.addIssueTokens
import com.r3.corda.lib.tokens.workflows.utilities.getPreferredNotary
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker
import net.corda.core.utilities.ProgressTracker.Step
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

@StartableByRPC
class IssueGSCoin(
        private val customerUUID: UUID,
        private val amounts: List<Long>
) : FlowLogic<SignedTransaction>() {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(javaClass.enclosingClass)

        object REQUEST_ACCOUNT_KEYS : Step("Requesting account keys of the participants.")

        object GENERATE_TOKEN : Step("Generating fungible tokens to be issued.")

        object FINALISING : Step("Finalising the transaction")

        fun tracker() = ProgressTracker(
                REQUEST_ACCOUNT_KEYS,
                GENERATE_TOKEN,
                FINALISING
        )
    }

    override val progressTracker = tracker()

    @Suspendable
    override fun call(): SignedTransaction {

        progressTracker.currentStep = REQUEST_ACCOUNT_KEYS
        // A missing account stops the flow before any key is requested.
        val customer = accountService.accountInfo(customerUUID) ?: throw IllegalArgumentException("Account not found")

        // The returned party becomes the holder of every issued token.
        val customerKey = subFlow(RequestKeyForAccount(customer.state.data))
        // MoveGSCoin reads the same two config keys, so tokens issued here and tokens moved there
        // share one type.
        val cordappConfigs = serviceHub.getAppContext().config
        val tokenType = TokenType(
                tokenIdentifier = cordappConfigs.getString("currencyCode"),
                fractionDigits = cordappConfigs.getInt("fractionDigits"))
        // One output token per entry; amounts are in whole units, so 150 with two fraction
        // digits is 150.00, and [100, 50] yields two tokens.
        val tokensToAdd = amounts.map { it.of(tokenType).issuedBy(ourIdentity).heldBy(customerKey) }

        progressTracker.currentStep = GENERATE_TOKEN
        // The issuer identity is the sole signer.
        val signingKeys = ImmutableList.of(ourIdentity.owningKey)
        val notary = getPreferredNotary(serviceHub)
        val transactionBuilder = TransactionBuilder(notary)
        // Adds the token outputs and an issue command to the builder.
        addIssueTokens(transactionBuilder, tokensToAdd)

        progressTracker.currentStep = FINALISING
        // Contract checks run locally before signing, so an invalid issue fails here.
        transactionBuilder.verify(serviceHub)
        val ptx = serviceHub.signInitialTransaction(transactionBuilder, signingKeys)
        // No sessions are passed, so no other node receives the transaction and it is recorded
        // here.
        return subFlow(FinalityFlow(ptx, listOf()))
    }
}
