# Stand-in for the image writer that DapiDL's Mesmer script imports: writes a label array as a
# 16-bit PNG.
import numpy
from PIL import Image


def Write(labels, flag, path):
    Image.fromarray(numpy.asarray(labels).astype(numpy.uint16)).save(path)
