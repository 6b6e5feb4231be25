# Stand-in for the normalizers module that DapiDL's Mask R-CNN script imports: only the two
# normalizers that the script builds.


class Basic:
    """Divides the image by MaxValue."""

    def __init__(self, MaxValue):
        self.MaxValue = MaxValue

    def __call__(self, image):
        return image / self.MaxValue


class CenterReduce(Basic):
    """Divides the image by MaxValue, then centres it on its mean and divides it by its standard deviation."""

    def __call__(self, image):
        image = super().__call__(image)
        return (image - image.mean()) / max(image.std(), 1e-12)
