/*
 * Declares the reservation endpoints used by ApiCall: validation returning QR data, marking
 * payment and listing an expedition's reservations.
 */
package mobi.almerex.driver.api;

import java.util.List;

import mobi.almerex.driver.model.PaymentMethod;
import mobi.almerex.driver.model.Reservation;
import mobi.almerex.driver.model.ReservationQR;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ReservationService {

    @POST("expedition/reservation/validate/{id}")
    Call<ReservationQR> validateReservation(@Path("id") Long id);

    /**
     * The payment method fills its path segment with its toString() text.
     */
    @POST("expedition/reservation/markPaid/{id}/{paymentMethod}")
    Call<Void> markReservationPaid(@Path("id") Long id, @Path("paymentMethod") PaymentMethod paymentMethod);

    @GET("expedition/reservation/expedition/{expeditionId}")
    Call<List<Reservation>> getReservations(@Path("expeditionId") Long expeditionId);
}
