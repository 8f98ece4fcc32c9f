/*
 * Redeems an amount of a fungible token held by one account, as a flow started over RPC. call
 * looks the account up by UUID and obtains a key for it to receive any change. It builds the token
 * type from the CorDapp config, then hands off to an in-memory path that picks the account's
 * tokens, splits off change, adds inputs and change to a transaction and finalises it. Progress is
 * set to REQUEST_ACCOUNT_KEYS before REDEEM_TOKEN.
 */
package sbi.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.corda.lib.accounts.workflows.accountService
import com.r3.corda.lib.accounts.workflows.flows.RequestKeyForAccount
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.selection.TokenQueryBy
import com.r3.corda.lib.tokens.selection.memory.selector.LocalTokenSelector
import com.r3.corda.lib.tokens.workflows.flows.redeem.AbstractRedeemTokensFlow
import com.r3.corda.lib.tokens.workflows.flows.redeem.addTokensToRedeem
import com.r3.corda.lib.tokens.workflows.internal.flows.finality.ObserverAwareFinalityFlow
import com.r3.corda.lib.tokens.workflows.utilities.getPreferredNotary

import java.util.UUID

import net.corda.core.contracts.Amount
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.AbstractParty
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker
import net.corda.core.utilities.ProgressTracker.Step

/*  This flow is used by the user who wants to redeem Fungible Tokens*/
@StartableByRPC
class RedeemGSCoin
(private val amount: Long, private val accountUUID: UUID) : FlowLogic<SignedTransaction>()
{
    companion object
    {
        object REQUEST_ACCOUNT_KEYS : Step("Requesting account keys of the participants.")
        object REDEEM_TOKEN : Step("Redeeming fungible tokens.")
        {
            /**
             * Supplies the token SDK's redeem tracker as this step's child tracker.
             */
            override fun childProgressTracker() = AbstractRedeemTokensFlow.tracker()
        }
        fun tracker() = ProgressTracker(REQUEST_ACCOUNT_KEYS, REDEEM_TOKEN)
    }

    override val progressTracker = tracker()


    @Suspendable
    override fun call() : SignedTransaction
    {
        progressTracker.currentStep = REQUEST_ACCOUNT_KEYS
        /*Holder is the Account that requests the redemption of the Fungible Tokens*/
        val holderAcctInfo = accountService.accountInfo(accountUUID)!!
        // The account record serves twice: its identifier selects whose tokens are spent, and the
        // key requested from it receives the change.
        val holderInfo = holderAcctInfo.state.data
        val holder = subFlow(RequestKeyForAccount(holderInfo))

        progressTracker.currentStep = REDEEM_TOKEN

        // Both currencyCode and fractionDigits must be set in the CorDapp config, since the token
        // type is built from them rather than passed in.
        val cordappConfigs = serviceHub.getAppContext().config
        val amountWithTokenType = amount of
            TokenType(
                cordappConfigs.getString("currencyCode"),
                cordappConfigs.getInt("fractionDigits")
            )

        return redeemFungibleTokensInMemory(
            holderInfo.identifier.id,
            amountWithTokenType,
            holder)
    }



    @Suspendable
    private fun redeemFungibleTokensInMemory(uuid: UUID,
                                             amountWithTokenType: Amount<TokenType>,
                                             changeHolder: AbstractParty): SignedTransaction
    {
        // The preferred notary comes from the token SDK's notary configuration and notarises the
        // redeem.
        val txb = TransactionBuilder(notary = getPreferredNotary(serviceHub))

        // Selection reads the node's in-memory token cache, and passing the account UUID limits it
        // to tokens held by that account.
        val fungibletokenSelector = LocalTokenSelector(serviceHub)
        //Generate the tokens to exit/redeem
        val tokensToRedeem = fungibletokenSelector.selectTokens(uuid,
                amountWithTokenType, TokenQueryBy())

        // generate ExitStates/RedeemStates: input states marked for redeem, and any excess tokens (change) when the amountWithTokenType to exit is
        // less than the sum of  the tokensToRedeem generated above
        val (inputs, change) = fungibletokenSelector.generateExit(
                tokensToRedeem,
                amountWithTokenType,
                changeHolder)


        // Add input and output states to the transaction.
        addTokensToRedeem(
                txb,
                inputs,
                change
        )
        // The empty session list means the transaction is finalised without sending it to any
        // other party.
        return subFlow(ObserverAwareFinalityFlow(txb, emptyList()))


    }

}
