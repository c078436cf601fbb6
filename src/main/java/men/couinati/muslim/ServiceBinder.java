package men.couinati.muslim;

import android.app.Service;
import android.os.Binder;

// Hands a bound client the service itself
final class ServiceBinder extends Binder {
	final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}
}
