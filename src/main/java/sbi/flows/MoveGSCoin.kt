/*
 * Moves a whole-unit amount of the configured token from one account to another. It rejects
 * identical accounts, looks both up and obtains a key for each. It builds the token type from the
 * same config keys that IssueGSCoin uses. It then selects the sender's tokens in memory, adds the
 * inputs, the payment and the change outputs to a builder, verifies it and finalises. Selection is
 * limited by external id to the sender, and change goes back to a sender key, so GSCoinBalanceFlow
 * still counts it for that account.
 */
package sbi.flows

import co.paralleluniverse.fibers.Suspendable
import com.google.common.collect.ImmutableList
import com.r3.corda.lib.accounts.workflows.accountService
import com.r3.corda.lib.accounts.workflows.flows.RequestKeyForAccount
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.selection.TokenQueryBy
import com.r3.corda.lib.tokens.selection.memory.selector.LocalTokenSelector
import com.r3.corda.lib.tokens.workflows.flows.move.addMoveTokens
import com.r3.corda.lib.tokens.workflows.internal.flows.finality.ObserverAwareFinalityFlow
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
import com.r3.corda.lib.tokens.workflows.types.toPairs
import com.r3.corda.lib.tokens.workflows.utilities.getPreferredNotary
import net.corda.core.contracts.Amount
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.AbstractParty
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker
import net.corda.core.utilities.ProgressTracker.Step
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

@StartableByRPC
class MoveGSCoin(
        private val sender: UUID,
        private val receiver: UUID,
        private val amount: Long
) : FlowLogic<SignedTransaction>() {

    companion object {

        val logger: Logger = LoggerFactory.getLogger(javaClass.enclosingClass)

        object REQUEST_ACCOUNT_KEYS : Step("Requesting account keys of the participants.")

        object GENERATE_MOVE_RECORD : Step("Generating GSCoinMoveRecord.")

        object GENERATE_TOKEN : Step("Generating fungible tokens to move.")

        object FINALISING : Step("Finalising the transaction")

        fun tracker() = ProgressTracker(
                REQUEST_ACCOUNT_KEYS,
                GENERATE_MOVE_RECORD,
                GENERATE_TOKEN,
                FINALISING
        )
    }

    override val progressTracker = tracker()

    @Suspendable
    override fun call(): SignedTransaction {

        // Compares account UUIDs, so a self-transfer is refused before any lookup or key request.
        if (sender == receiver) {
            throw IllegalArgumentException("Sender and receiver must be different party")
        }

        progressTracker.currentStep = REQUEST_ACCOUNT_KEYS
        // If either account is missing, the flow aborts with the same message.
        val senderStateAndRef = accountService.accountInfo(sender) ?: throw IllegalArgumentException("Account not found")
        val receiverStateAndRef = accountService.accountInfo(receiver) ?: throw IllegalArgumentException("Account not found")
        val senderAccountInfo = senderStateAndRef.state.data
        val receiverAccountInfo = receiverStateAndRef.state.data
        // This key receives the change left over after selection.
        val senderParty = subFlow(RequestKeyForAccount(senderAccountInfo))
        val receiverParty = subFlow(RequestKeyForAccount(receiverAccountInfo))
        // The token type must match the one IssueGSCoin built, or the sender's tokens will not be
        // selected.
        val cordappConfigs = serviceHub.getAppContext().config
        // The amount is in whole units. With fractionDigits 2, an amount of 150 moves 150.00.
        val amountTokenType = amount.of(TokenType(
                tokenIdentifier = cordappConfigs.getString("currencyCode"),
                fractionDigits = cordappConfigs.getInt("fractionDigits")))
        val notary = getPreferredNotary(serviceHub)
        val transactionBuilder = TransactionBuilder(notary)

        progressTracker.currentStep = GENERATE_TOKEN
        // Limits selection to tokens whose holder keys map to the sender account's UUID.
        val queryCriteria = QueryCriteria.VaultQueryCriteria().withExternalIds(ImmutableList.of(sender))
        // The account's stored identifier equals the sender UUID looked up above, and the single
        // payment pair goes to the receiver's key.
        addMoveFungibleTokensInMemory(
                transactionBuilder,
                senderAccountInfo.identifier.id,
                listOf(PartyAndAmount(receiverParty, amountTokenType)).toPairs(),
                senderParty,
                queryCriteria)

        progressTracker.currentStep = FINALISING
        transactionBuilder.verify(serviceHub)
        // The unsigned builder is handed over and signed inside the finality flow. With no
        // sessions, no other node is sent the transaction.
        return subFlow(ObserverAwareFinalityFlow(transactionBuilder, listOf()))
    }

    // Selects the tokens to spend in memory and adds the resulting inputs and outputs to the builder.
    @Suspendable
    private fun addMoveFungibleTokensInMemory(
            transactionBuilder: TransactionBuilder,
            uuid: UUID,
            partiesAndAmount: List<Pair<AbstractParty, Amount<TokenType>>>,
            changeHolder: AbstractParty,
            queryCriteria: QueryCriteria? = null
    ): TransactionBuilder {
        // Picks unconsumed sender tokens that cover the amounts, locks them under the builder's
        // lockId, and returns them with the payee outputs plus any change for changeHolder.
        val (inputs, outputs) = LocalTokenSelector(serviceHub).generateMove(
                uuid,
                partiesAndAmount,
                changeHolder,
                TokenQueryBy(queryCriteria = queryCriteria),
                transactionBuilder.lockId)
        // Adds the chosen inputs, the new outputs and a move command to the same builder, which is
        // then returned.
        return addMoveTokens(transactionBuilder, inputs, outputs)
    }
}
