/* Stands in for the host platform: the payment service template
 * (configFactory, pack, send, receive, parse) over a connection to the bank. */
package kd.ebg.aqap.business.payment.atomic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;

public abstract class AbstractPayImpl {
    public abstract String getDeveloper();

    public abstract String getBizCode();

    public abstract String getBizDesc();

    public abstract String pack(BankPayRequest request);

    public abstract EBBankPayResponse parse(BankPayRequest request, String response);

    public int getBatchSize() {
        return 1;
    }

    public boolean match(PaymentInfo info) {
        return true;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return null;
    }

    public void configFactory(ConnectionFactory factory) {
    }

    public EBBankPayResponse doBiz(BankPayRequest request) {
        String msg = pack(request);
        IConnection conn = getConnection(getConnectionFactory());
        try {
            openConnection(conn);
            try (OutputStream os = getOutputStream(conn)) {
                send(os, msg);
                try (InputStream is = getInputStream(conn)) {
                    return parse(request, recv(is));
                }
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    protected ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        configFactory(factory);
        return factory;
    }

    protected IConnection getConnection(ConnectionFactory factory) {
        return factory.createExchangeConnection();
    }

    protected void openConnection(IConnection conn) throws IOException {
        conn.openConnection();
    }

    protected OutputStream getOutputStream(IConnection conn) throws IOException {
        return conn.getOutputStream();
    }

    protected InputStream getInputStream(IConnection conn) throws IOException {
        return conn.getInputStream();
    }

    protected void send(OutputStream os, String msg) {
        IOUtils.sendFully(os, msg);
    }

    protected String recv(InputStream is) {
        return IOUtils.readFully(is);
    }

    protected boolean isSSLProxyConnection() {
        return EBContext.getContext().getProxyType() != null;
    }
}
