# Stand-in for the Mesmer application of deepcell, with the predict call that DapiDL's script makes:
# labels the connected regions above the Otsu threshold of the first channel.
import numpy
import scipy.ndimage
from skimage.filters import threshold_otsu


class Mesmer:

    def predict(self, batch, batch_size=1, image_mpp=None, compartment='nuclear'):
        image = batch[0, ..., 0]
        labels, count = scipy.ndimage.label(image > threshold_otsu(image))
        return labels.reshape((1,) + labels.shape + (1,))
