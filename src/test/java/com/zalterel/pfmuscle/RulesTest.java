/*
 * Checks four rules that need no screens: the frame check sum, how a received frame splits into
 * content and rebuilds, how the DeviceType column is stored and queried through the greenDAO
 * session, and how ResponseTransformer turns backend responses and transport errors into values or
 * ApiException. The DAO test reaches the database through the application singleton.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.bean.PrescriptionBeanDao;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbagRespone;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.EmptyResponse;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.Response;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.util.InstructionUtil;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import java.net.ConnectException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Check sum: only the first length bytes count, and a sum past 255 keeps its low 8 bits. */
    @Test
    public void commandSumWrapsAround() {
        byte[] frame = {0x55, (byte) 0xAA, 0x05, (byte) 0xA2, 0x00, 0x01, 0x7F};
        // Worked sum of the first six bytes: 85 + 170 + 5 + 162 + 0 + 1 = 423, and 423 - 256 =
        // 167. The seventh byte, 0x7F, lies past the length and is left out.
        assertEquals((0x55 + 0xAA + 0x05 + 0xA2 + 0x01) - 0x100, InstructionUtil.getCommandSum(frame, 6));
        // 255 + 87 = 342, which wraps to 342 - 256 = 86, that is 0x56.
        assertEquals(0x56, InstructionUtil.getCommandSum(new byte[]{(byte) 0xFF, 0x57}, 2));
    }

    /** A received frame: its content is the length byte less two, it rebuilds to the same bytes, and its bytes read as 0..255. */
    @Test
    public void receivedFrame() {
        // The length byte at index 2 is 6, so the content is 6 - 2 = 4 bytes. The last slot is
        // left 0 and filled with the check sum below.
        byte[] frame = {(byte) 0xFF, (byte) 0xA5, 0x06, 0x01, 0x06, 0x02, 0x04, (byte) 0xC8, 0x30, 0};
        // The sum covers the nine bytes before the last slot, so the frame carries a matching
        // check byte when the entity parses it.
        frame[9] = (byte) InstructionUtil.getCommandSum(frame, 9);
        byte[] content = new InstructionEntity(frame).getCommandContent();
        assertEquals(4, content.length);
        DeviceAirbagRespone result = new DeviceAirbagRespone(content);
        // Rebuilding from the four content bytes alone must give back every byte of the frame,
        // check byte included.
        assertArrayEquals(frame, result.getBuffer());
        // Read signed, 0xC8 would be -56; the response must read it unsigned as 200, and 0x30 as
        // 48.
        assertEquals(200, result.getMaxPressure());
        assertEquals(48, result.getMinPressure());
    }

    /** DeviceType is stored as its name, so the screens' DEVICE_TYPE "EB" query finds the EB rows only. */
    @Test
    public void deviceTypeColumnRoundTrip() {
        PrescriptionBeanDao dao = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao();
        // Two EB rows and one EA row are inserted out of name order, so the ascending sort below
        // matters.
        dao.insertInTx(bean("C1", DeviceType.EB), bean("A1", DeviceType.EA), bean("C2", DeviceType.EB));
        // The query compares the column with the plain string "EB", which matches only if the enum
        // is written as its name.
        List<PrescriptionBean> eb = dao.queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EB"))
                .orderAsc(PrescriptionBeanDao.Properties.PrescriptionName).list();
        assertEquals(2, eb.size());
        assertEquals("C1", eb.get(0).getPrescriptionName());
        assertEquals(DeviceType.EB, eb.get(1).getDeviceType());
        // unique() expects at most one matching row, so this also checks that the single EA row
        // stays apart from the EB ones.
        assertEquals(DeviceType.EA, dao.queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EA")).unique().getDeviceType());
    }

    /**
     * Builds an unsaved prescription with only name, device type and Type 1 set; every other
     * column keeps its default.
     */
    private static PrescriptionBean bean(String name, DeviceType type) {
        PrescriptionBean bean = new PrescriptionBean();
        bean.setPrescriptionName(name);
        bean.setDeviceType(type);
        bean.setType(1);
        return bean;
    }

    /** A failure code becomes ApiException with the backend's message; a success without data still reaches onNext. */
    @Test
    public void responseTransformer() {
        // Gson fills Response from JSON with code 413 and a msg. The anonymous TypeToken keeps the
        // generic RegisterResponse type.
        Response<RegisterResponse> failure = new Gson().fromJson("{\"code\":413,\"msg\":\"Wrong password\"}",
                new TypeToken<Response<RegisterResponse>>() { }.getType());
        TestObserver<RegisterResponse> failed = Observable.just(failure).compose(ResponseTransformer.handleResult()).test();
        failed.assertNoValues();
        // No value may come first, and the error must carry the backend's msg unchanged as its
        // display message.
        failed.assertError(e -> e instanceof ApiException && "Wrong password".equals(((ApiException) e).getDisplayMessage()));

        Response<EmptyResponse> empty = new Gson().fromJson("{\"code\":200,\"msg\":\"ok\"}",
                new TypeToken<Response<EmptyResponse>>() { }.getType());
        // The JSON has no data field, yet exactly one value must be emitted before completion, so
        // onNext handlers still run.
        TestObserver<EmptyResponse> ok = Observable.just(empty).compose(ResponseTransformer.handleResult()).test();
        ok.assertValueCount(1).assertComplete();

        // A transport failure that comes before any Response is wrapped in ApiException, whose
        // display message is the exception's own message.
        TestObserver<EmptyResponse> down = Observable.<Response<EmptyResponse>>error(new ConnectException("refused"))
                .compose(ResponseTransformer.handleResult()).test();
        down.assertError(e -> e instanceof ApiException && "refused".equals(((ApiException) e).getDisplayMessage()));
    }
}
